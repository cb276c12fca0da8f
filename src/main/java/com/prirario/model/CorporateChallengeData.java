/*
 * Corporate challenge settings: participant cap, rules URL, present text, colors and feedback
 * state.
 */
package com.prirario.model;

public class CorporateChallengeData {

    public int nbMaxParticipants;
    public String rulesUrl;
    public String present;

    public String primaryColor;
    public String textColor;
    public boolean hasUserAlreadyGivenFeedback;

    /**
     * Fallback object: participant cap -1, rules URL "/", empty present and color strings, and
     * feedback false. Every String field ends up non-null, so callers of the default get no nulls.
     */
    public static CorporateChallengeData createDefault() {
        CorporateChallengeData corporateChallengeData = new CorporateChallengeData();
        corporateChallengeData.nbMaxParticipants = -1;
        corporateChallengeData.rulesUrl = "/";
        corporateChallengeData.present = "";
        corporateChallengeData.primaryColor = "";
        corporateChallengeData.textColor = "";
        corporateChallengeData.hasUserAlreadyGivenFeedback = false;
        return corporateChallengeData;
    }

}
