/*
 * Czech texts for the shared response and error strings, each with a leading space and a trailing
 * newline.
 */
package com.dornelia.utils;

public class LanguageCzech extends LanguageAbstract {
    
    public LanguageCzech() {
        STR_RESPONSE_YES = " PROVEDENO\n";
        STR_RESPONSE_FAILED = " NEZDARILO SE\n";

        STR_RESULT_SYNT_ERR = " CHYBA(povel)\n";
        STR_RESULT_INDEX_ERR = " CHYBA(chybne cislo)\n";
    }
    
}
