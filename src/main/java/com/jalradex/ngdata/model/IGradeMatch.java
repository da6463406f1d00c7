/*
 * A matched grade name paired with its match score.
 */
package com.jalradex.ngdata.model;

public interface IGradeMatch
{
    String getName();

    double getMatchScore();
}
