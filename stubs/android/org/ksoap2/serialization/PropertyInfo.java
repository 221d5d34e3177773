/* STAND-IN for ksoap2's PropertyInfo (ksoap2 is not served): a named value of a SOAP call. */
package org.ksoap2.serialization;

public class PropertyInfo {
    String name;
    Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /* Every value is written as its text. */
    public void setType(Object type) {
    }
}
