/*
 * Feedback form answers; every field starts set: ints 0, strings empty, rating -1f.
 */
package com.prirario.model;

public class CorporateChallengeFragmentFeedbackForm {

    public int didYouLikeChallengeTheme = 0;
    public String didYouLikeChallengeThemeDetails = "";
    public int readyForNewChallenge = 0;
    public float crocodileUserRating = -1f;
    public String finalFeedback = "";

}
