// Stand-in for the maker's processor API: the format of video frames, with its map form.
package com.cattura.share.processor.data_provider.elements;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import lombok.Data;

@Data
public class VideoFrame {
    private int _width;
    private int _height;

    public void populateFromMap(Map<String, Object> map) {
        _width = ((Number) map.get("width")).intValue();
        _height = ((Number) map.get("height")).intValue();
    }

    public Map<String, Object> toMap() {
        return ImmutableMap.of("width", _width, "height", _height);
    }

    public void setSize(int width, int height) {
        _width = width;
        _height = height;
    }
}
