package com.dornelia.utils;

import java.io.IOException;

/**
 * Just a simple operation timeout exception
 */
public class TimeoutException extends IOException {
    
    public TimeoutException() {
        super();
    }
    
    public TimeoutException(String message) {
        super(message);
    }
    
}
