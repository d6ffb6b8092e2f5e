/*
 * Two edit-text styles, each tied to a fixed name string that getValue returns.
 */
package unnamed;

public enum EditTextStyle {
    GINGERBREAD ("edit_text"),
    ICS_HOLO_LIGHT ("edit_text_holo_light");

    String styleName;

    private EditTextStyle(String name){
        styleName = name;
    }

    public String getValue (){
        return this.styleName;
    }
}
