package com568e.portal568play.sdk;

/**
 * One stored error report: its row id and the form-style body that ErrorUtils built.
 */
class ErrorRecord {
    private int id;
    private String content;

    public ErrorRecord(int id, String content) {
        this.id = id;
        this.content = content;
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
