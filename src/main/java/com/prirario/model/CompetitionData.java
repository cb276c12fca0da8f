/*
 * Competition participation rules.
 */
package com.prirario.model;

public class CompetitionData {

    public int nbMinParticipation;
    public String rules;
    public String present;

    /**
     * Fallback values: minimum participation 1, rules path /competitions and empty present text,
     * so no field is null.
     */
    public static CompetitionData createDefault() {
        CompetitionData competitionData = new CompetitionData();
        competitionData.nbMinParticipation = 1;
        competitionData.rules = "/competitions";
        competitionData.present = "";
        return competitionData;
    }

}
