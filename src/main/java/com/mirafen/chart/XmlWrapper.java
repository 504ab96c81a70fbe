package com.mirafen.chart;

/**
 * Holds chart XML that is kept verbatim (for example alternate content) so that it can be
 * written back unchanged.
 */
public class XmlWrapper {

    private String xml;

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return xml;
    }

    public boolean hasXml() {
        return xml != null && xml.length() > 0;
    }
}
