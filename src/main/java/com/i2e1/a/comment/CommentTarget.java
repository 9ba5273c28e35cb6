package com.i2e1.a.comment;

public
enum  CommentTarget {
    COMMENT(0),
    REPLY(1);

    private int code;

    CommentTarget(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
    public static CommentTarget fromCode(int code) {
        for (CommentTarget target : CommentTarget.values()) {
            if(target.getCode() == code) return target;
        }
        return CommentTarget.COMMENT;
    }
}
