package qsbk.app.doll.model;

/**
 * Socket message type 91: a user caught a doll, shown to everybody as a global gift.
 */
public class ac extends ag {
    public String text;
}
