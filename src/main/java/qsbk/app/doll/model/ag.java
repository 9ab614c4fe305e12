package qsbk.app.doll.model;

/**
 * A message of the doll status socket; {@code type} says which kind it is.
 */
public class ag {
    public int type;

    public int getMessageType() {
        return type;
    }
}
