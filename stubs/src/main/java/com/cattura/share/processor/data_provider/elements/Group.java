// Stand-in for the maker's processor API: a group of elements.
package com.cattura.share.processor.data_provider.elements;

import com.cattura.share.processor.data_provider.Element;
import com.google.common.collect.ImmutableList;

import java.util.List;

import lombok.Value;

@Value
public class Group implements Element {
    private List<Element> _elements;

    public static Group of(Element... elements) {
        return new Group(ImmutableList.copyOf(elements));
    }
}
