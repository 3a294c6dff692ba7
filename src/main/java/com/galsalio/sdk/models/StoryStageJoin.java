/*
 * Maps one row of the story_stage_join table through ORMLite, pairing a story id with a stage id.
 * The database generates the id on insert.
 */
package com.galsalio.sdk.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "story_stage_join")
public class StoryStageJoin {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public int storyId;
    @DatabaseField
    public int stageId;

    /**
     * ORMLite uses this no-argument constructor when it builds instances from rows.
     */
    public StoryStageJoin() {
    }

    public StoryStageJoin(int storyId, int stageId) {
        this.storyId = storyId;
        this.stageId = stageId;
    }

    public int getStoryId() {
        return storyId;
    }

    public int getStageId() {
        return stageId;
    }
}
