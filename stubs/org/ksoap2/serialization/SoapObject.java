package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject: an XML element with a
 * namespace and a name, its child elements as ordered properties (a {@link SoapPrimitive} for a
 * child that holds only text, a SoapObject otherwise) and its attributes. Asking for a property
 * or attribute it lacks throws a RuntimeException.
 */
public class SoapObject {

    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<>();
    final Map<String, String> attributes = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    public boolean hasProperty(String name) {
        return find(name) != null;
    }

    public Object getProperty(String name) {
        PropertyInfo property = find(name);
        if (property == null) {
            throw new RuntimeException("no property " + name + " in " + this.name);
        }
        return property.getValue();
    }

    public String getPropertyAsString(String name) {
        return getProperty(name).toString();
    }

    public Object getAttribute(String name) {
        if (!attributes.containsKey(name)) {
            throw new RuntimeException("no attribute " + name + " on " + this.name);
        }
        return attributes.get(name);
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo property : properties) {
            if (name.equals(property.getName())) {
                return property;
            }
        }
        return null;
    }

    /** "anyType{name=value; ...}"; "anyType{}" for an element with no child elements. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("anyType{");
        for (PropertyInfo property : properties) {
            text.append(property.getName()).append('=').append(property.getValue()).append("; ");
        }
        return text.append('}').toString();
    }
}
