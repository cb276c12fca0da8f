package com.prirario.model;

/**
 * Corporate challenge settings, including the colours used to display it.
 */
public class CorporateChallengeData {

    public int nbMaxParticipants;
    public String rulesUrl;
    public String present;

    public String primaryColor;
    public String textColor;
    public boolean hasUserAlreadyGivenFeedback;

    /**
     * Colour strings default to empty, and the participant limit to -1, a value no real count
     * takes.
     */
    public static CorporateChallengeData createDefault() {
        CorporateChallengeData competitionData = new CorporateChallengeData();
        competitionData.nbMaxParticipants = -1;
        competitionData.rulesUrl = "/";
        competitionData.present = "";
        competitionData.primaryColor = "";
        competitionData.textColor = "";
        competitionData.hasUserAlreadyGivenFeedback = false;
        return competitionData;
    }

}
