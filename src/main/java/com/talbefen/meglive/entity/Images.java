package com.talbefen.meglive.entity;

import lombok.Getter;

@Getter
public class Images {
    /**
     * Base64 of the best face picture taken during detection
     */
    private String imageBest;
}
