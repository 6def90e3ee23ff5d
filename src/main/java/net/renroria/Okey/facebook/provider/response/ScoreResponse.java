/*
 * Result of a score request: success stores an int score, the fail factories record an error, and
 * empty returns one shared instance.
 */
package net.renroria.Okey.facebook.provider.response;

import com.facebook.FacebookRequestError;

public class ScoreResponse extends AbstractFacebookResponse {

    /**
     * Shared empty result with no exception, so it reports success with a score of 0.
     */
    private static final ScoreResponse EMPTY_RESPONSE = new ScoreResponse();

    /**
     * Stays 0 on failed responses, so check isSuccessful before treating 0 as a real score.
     */
    private int score;

    public static ScoreResponse success(int score) {
        ScoreResponse scoreResponse = new ScoreResponse();
        scoreResponse.score = score;
        return scoreResponse;
    }

    public static ScoreResponse fail(FacebookRequestError error) {
        ScoreResponse scoreResponse = new ScoreResponse();
        scoreResponse.setError(error);
        return scoreResponse;
    }

    public static ScoreResponse fail(Exception exception) {
        ScoreResponse scoreResponse = new ScoreResponse();
        scoreResponse.exception = exception;
        return scoreResponse;
    }

    public static ScoreResponse empty() {
        return EMPTY_RESPONSE;
    }

    public int getScore() {
        return score;
    }
}
