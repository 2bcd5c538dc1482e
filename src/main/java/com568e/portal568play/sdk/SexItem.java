/*
 * Holds an id and its display text; both fields are set once in the constructor and only read
 * afterwards.
 */
package com568e.portal568play.sdk;

class SexItem {
    private String sexId;
    private String sexText;

    SexItem(String id, String text) {
        sexId = id;
        sexText = text;
    }

    public String getSexId() {
        return sexId;
    }

    public String getSexText() {
        return sexText;
    }
}
