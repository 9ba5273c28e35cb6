package com.i2e1.a.comment;

public
enum  CommentAction {
    ADD_COMMENT(0),
    EDIT_COMMENT(1),
    DELETE_COMMENT(2),
    ADD_REPLY(3),
    EDIT_REPLY(4),
    DELETE_REPLY(5);

    private int code;

    CommentAction(int code) {
        this.code = code;
    }

    public
    int getCode() {
        return code;
    }
    public static CommentAction fromCode(int code) {
        for (CommentAction action : CommentAction.values()) {
            if(action.getCode() == code) return action;
        }
        return CommentAction.ADD_COMMENT;
    }
}
