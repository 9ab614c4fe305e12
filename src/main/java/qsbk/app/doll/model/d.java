package qsbk.app.doll.model;

/**
 * Socket message type 201: the status of a doll machine (its anchor) changed.
 */
public class d extends ag {
    public long anchor_id;
    public int status;

    public long getAnchorId() {
        return anchor_id;
    }

    public int getStatus() {
        return status;
    }
}
