/*
 * Parsed from the JSON Index and Name fields. Through IItem, getId returns the index and getText
 * returns the name, so anything consuming IItem sees the server's Index rather than a list
 * position.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.view.components.dialogs.IItem;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AppCard implements IItem {
    @JsonProperty("Index")
    public int index;
    @JsonProperty("Name")
    public String name;

    @Override
    public int getId() {
        return index;
    }

    @Override
    public String getText() {
        return name;
    }

    @Override
    public String toString() {
        return "AppCard{" +
                "index=" + index +
                ", name='" + name + '\'' +
                '}';
    }
}
