package com.MiveNix.myapp;

import java.io.Serializable;

/**
 * One track of a playlist: its title, the location of its audio, its description and its type.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String location;
    public String description;
    public String type;

    public AudioItem(String title, String location, String description, String type) {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
