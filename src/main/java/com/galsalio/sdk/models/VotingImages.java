package com.galsalio.sdk.models;

import com.galsalio.sdk.json.JsonProperty;

/**
 * One candidate of a poll, parsed directly from json: its id, title and image URL.
 */
public class VotingImages {

    @JsonProperty
    public String id;
    @JsonProperty
    public String title;
    @JsonProperty
    public String image;

    @Override
    public String toString() {
        return "VotingImages(" + id + ", " + title + ")";
    }
}
