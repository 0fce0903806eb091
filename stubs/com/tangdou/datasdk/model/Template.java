// Stand-in for the app's backend client library: one entry of the template list.
package com.tangdou.datasdk.model;

import java.io.Serializable;

public class Template implements Serializable {

    private static final long serialVersionUID = 1L;

    private String theme_url;
    private String preview_url;
    private String pic;
    private String title;
    private int width;
    private int height;
    private int type;
    private String template_name;
    private boolean selected;

    public String getTheme_url() {
        return theme_url;
    }

    public String getPreview_url() {
        return preview_url;
    }

    public String getPic() {
        return pic;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getType() {
        return type;
    }

    public String getTemplate_name() {
        return template_name;
    }

    public void setTemplate_name(String template_name) {
        this.template_name = template_name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
