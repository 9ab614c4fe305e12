package qsbk.app.doll.model;

/**
 * The id of the round being played; the room sets it when a round starts.
 */
public class DollRound {
    private static long sRoundId;

    public static long getRoundId() {
        return sRoundId;
    }

    public static void setRoundId(long roundId) {
        sRoundId = roundId;
    }
}
