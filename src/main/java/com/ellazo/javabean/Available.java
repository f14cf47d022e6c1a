/*
 * Data bean for the available JSON block shown above. The busy_ fields and the no_answer_ fields
 * each carry an extension number, an external number, a fwdto id and a fwdto type. It only stores
 * values, with one getter and setter per field and no checks, so whatever fills it from JSON
 * decides the values.
 */
package com.ellazo.javabean;

/**
 *    "available": {
 *         "busy_extension_number": "8000",
 *         "busy_external_number": "...",
 *         "busy_fwdto_id": "...",
 *         "busy_fwdto_type": 1,
 *         "no_answer_extension_number": "",
 *         "no_answer_external_number": "",
 *         "no_answer_fwdto_id": "0",
 *         "no_answer_fwdto_type": 0,
 *         "no_answer_timeval": 0
 *     }
 */
public class Available {
    private String busy_extension_number;
    private String busy_external_number;
    private String busy_fwdto_id;
    /**
     * Held as a String although the sample shows a number, so getBusy_fwdto_type returns text such
     * as "1", not an int.
     */
    private String busy_fwdto_type;
    private String no_answer_extension_number;
    private String no_answer_external_number;
    /**
     * A String shown as "0" in the sample; the matching no_answer_fwdto_type is also a String,
     * although the sample gives it as the number 0.
     */
    private String no_answer_fwdto_id;
    private String no_answer_fwdto_type;
    /**
     * The only int field; the sample gives 0, and nothing here limits its range or names its unit.
     */
    private int no_answer_timeval;

    public String getBusy_extension_number() {
        return busy_extension_number;
    }

    public String getBusy_external_number() {
        return busy_external_number;
    }

    public String getBusy_fwdto_id() {
        return busy_fwdto_id;
    }

    public String getBusy_fwdto_type() {
        return busy_fwdto_type;
    }

    public String getNo_answer_extension_number() {
        return no_answer_extension_number;
    }

    public String getNo_answer_external_number() {
        return no_answer_external_number;
    }

    public String getNo_answer_fwdto_id() {
        return no_answer_fwdto_id;
    }

    public String getNo_answer_fwdto_type() {
        return no_answer_fwdto_type;
    }

    public int getNo_answer_timeval() {
        return no_answer_timeval;
    }

    public void setBusy_extension_number(String busy_extension_number) {
        this.busy_extension_number = busy_extension_number;
    }

    public void setBusy_external_number(String busy_external_number) {
        this.busy_external_number = busy_external_number;
    }

    public void setBusy_fwdto_id(String busy_fwdto_id) {
        this.busy_fwdto_id = busy_fwdto_id;
    }

    public void setBusy_fwdto_type(String busy_fwdto_type) {
        this.busy_fwdto_type = busy_fwdto_type;
    }

    public void setNo_answer_extension_number(String no_answer_extension_number) {
        this.no_answer_extension_number = no_answer_extension_number;
    }

    public void setNo_answer_external_number(String no_answer_external_number) {
        this.no_answer_external_number = no_answer_external_number;
    }

    public void setNo_answer_fwdto_id(String no_answer_fwdto_id) {
        this.no_answer_fwdto_id = no_answer_fwdto_id;
    }

    public void setNo_answer_fwdto_type(String no_answer_fwdto_type) {
        this.no_answer_fwdto_type = no_answer_fwdto_type;
    }

    public void setNo_answer_timeval(int no_answer_timeval) {
        this.no_answer_timeval = no_answer_timeval;
    }
}
