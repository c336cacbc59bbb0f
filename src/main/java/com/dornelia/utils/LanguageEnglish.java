/*
 * English texts for the shared response and error strings, each with a leading space and a
 * trailing newline.
 */
package com.dornelia.utils;

public class LanguageEnglish extends LanguageAbstract {

    public LanguageEnglish() {
        STR_RESPONSE_YES = " SUCCESS\n";
        STR_RESPONSE_FAILED = " FAILED\n";

        STR_RESULT_SYNT_ERR = " ERROR(syntax)\n";
        STR_RESULT_INDEX_ERR = " ERROR(invalid index)\n";
    }
    
}
