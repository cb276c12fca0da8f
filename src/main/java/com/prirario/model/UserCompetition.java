/*
 * User eligibility flags for competitions: publications, age, email and birthday.
 */
package com.prirario.model;

public class UserCompetition {

    public boolean hasMinPublications;
    public boolean is18YearsOld;
    public boolean isEmailValidated;
    public boolean needToSetBirthday;

}
