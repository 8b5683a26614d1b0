package com.mirivex.groupchat.mvp.data;

import java.io.Serializable;

/** A question or poll being composed: type "comments" is an open question, "mcq" has options. */
public class Questions implements Serializable {
    private String question, option1, option2, option3, option4, type;
    private boolean commentsOn;

    public Questions(String type, String question, String option1, String option2, String option3, String option4,
            boolean commentsOn) {
        this.type = type;
        this.question = question;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.commentsOn = commentsOn;
    }

    public String getQuestion() {
        return question;
    }

    public String getOption1() {
        return option1;
    }

    public String getOption2() {
        return option2;
    }

    public String getOption3() {
        return option3;
    }

    public String getOption4() {
        return option4;
    }

    public String getType() {
        return type;
    }

    public boolean isCommentsOn() {
        return commentsOn;
    }
}
