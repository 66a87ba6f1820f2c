/*
 * Holds one IMAP server response: a text line extended piece by piece and the literal strings that
 * came with it, in the order they were added.
 */
package com.melviza.common.imap;

import java.util.ArrayList;
import java.util.List;

public class ImapResponse {

    private String line = "";
    private List<String> literals = new ArrayList<String>();

    ImapResponse() {
    }

    void addLiteral(String literal) {
        literals.add(literal);
    }

    void extendString(String str) {
        line += str;
    }

    String getLine() {
        return line;
    }

    List<String> getLiterals() {
        return literals;
    }
}
