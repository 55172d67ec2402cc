/*
 * Mutable holder for a comment string and a stripped form of it; the constructor sets only the
 * comment.
 */
package com.rentavan.jira.emh.engine;

public class CommentDto {
    private String currentComment  = null;
    /**
     * Stays null until setStrippedContent is called, because the constructor never fills it.
     */
    private String strippedContent = null;

    public CommentDto(String comment) {
        this.currentComment = comment;
    }

    public String getCurrentComment() {
        return currentComment;
    }

    public void setCurrentComment(String currentComment) {
        this.currentComment = currentComment;
    }

    public String getStrippedContent() {
        return strippedContent;
    }

    public void setStrippedContent(String strippedContent) {
        this.strippedContent = strippedContent;
    }
}
