package com.dornelia.utils;

/**
 * Abstract class defining language dependent strings
 */
public abstract class LanguageAbstract {
    
    public String STR_RESPONSE_YES;
    public String STR_RESPONSE_FAILED;

    public String STR_RESULT_SYNT_ERR;
    public String STR_RESULT_INDEX_ERR;
    
}
