/*
 * Stores one scanned barcode record: the code text, a zone, a time, optional JSON data, a comment,
 * a database-style id and a sync flag. The three-argument constructor leaves id and sync flag at 0
 * and data and comment null. The seven-argument constructor fills every field. getComments wraps
 * the single comment string in a one-element list. getDataInfo parses the JSON data into six
 * display strings. In each nested array it takes the element that is alone, or else the first
 * whose jvrel_prop.primary is true.
 */
package com.symetix.neoapplib.barcode;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Barcode implements Serializable {
    /**
     * Set only by the seven-argument constructor; there is no setter.
     */
    int mId;
    /**
     * An int flag; getComments compares it with 1.
     */
    int mSynched;
    String mBarcode;
    long mZone;
    /**
     * Boxed, so it can be null when the caller passes null.
     */
    Long mTime;
    /**
     * JSON text read by getDataInfo; null or blank text gives "-" in every field.
     */
    String mData;
    String mComment;

    public Barcode(long zone, Long time, String barcode) {
        mZone = zone;
        mTime = time;
        mBarcode = barcode;
    }

    public Barcode(int _id, int synched, String barcode, long zone, Long time, String data, String comment) {
        mId = _id;
        mSynched = synched;
        mBarcode = barcode;
        mZone = zone;
        mTime = time;
        mData = data;
        mComment = comment;
    }

    public int getId() {
        return mId;
    }

    public int getSynched() {
        return mSynched;
    }

    public void setSynched(int synched) {
        mSynched = synched;
    }

    public String getBarcode() {
        return mBarcode;
    }

    public void setBarcode(String barcode) {
        mBarcode = barcode;
    }

    public long getZone() {
        return mZone;
    }

    public void setZone(long zone) {
        mZone = zone;
    }

    public Long getTime() {
        return mTime;
    }

    public void setTime(Long time) {
        mTime = time;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    /**
     * Both branches add the same entry, so the list always holds exactly one Comment. It has an
     * empty commentator, mComment as its text (possibly null) and the owner flag set to true,
     * whatever mSynched holds.
     */
    public ArrayList<Comment> getComments() {
        ArrayList<Comment> comments = new ArrayList<Comment>();

        if (mSynched == 1) {
            comments.add(new Comment("", mComment, true));
        }
        else {
            comments.add(new Comment("", mComment, true));
        }

        return comments;
    }

    /**
     * Builds display fields from mData. No data, blank data or any JSONException gives "-" in
     * every field, and keys missing from the JSON give empty strings.
     */
    public BarcodeDataInfo getDataInfo() {
        BarcodeDataInfo info = null;

        try {
            if (mData != null && mData.trim().length() > 0) {
                JSONObject data_obj = new JSONObject(mData);

                String surname = "";
                String name = "";
                String patronymic = "";

                if (data_obj.has("surname")) {
                    surname = data_obj.getString("surname");
                }

                if (data_obj.has("name")) {
                    name = data_obj.getString("name");
                }

                if (data_obj.has("patronymic")) {
                    patronymic = data_obj.getString("patronymic");
                }

                // The name is joined from the parts, and each later part is added only if the text
                // so far is not blank. Surname "Lee", name "" and patronymic "Jo" give "Lee Jo".
                // Surname "" and name "Ann" give "".
                String fio = surname;
                if (fio.trim().length() > 0 && name.trim().length() > 0) {
                    fio = fio + " " + name;
                }
                if (fio.trim().length() > 0 && patronymic.trim().length() > 0) {
                    fio = fio + " " + patronymic;
                }

                String email = "";
                if (data_obj.has("emails")) {
                    JSONArray emailsArr = data_obj.getJSONArray("emails");
                    for (int em_i=0;em_i<emailsArr.length();em_i++) {
                        JSONObject emObj = emailsArr.getJSONObject(em_i);

                        boolean primary = false;
                        if (emObj.has("jvrel_prop")) {
                            JSONObject rel_prop = emObj.getJSONObject("jvrel_prop");
                            if (rel_prop.has("primary") && rel_prop.getBoolean("primary")) {
                                primary = true;
                            }
                        }


                        // An email is taken if it is the only one or it is marked primary, and the
                        // loop stops at the first such element. With two emails where only the
                        // second is primary, the second is used. With several and none primary,
                        // email stays "". A chosen element without an "email" key still stops the
                        // loop and leaves "".
                        if (emailsArr.length() == 1 || primary) {
                            if (emObj.has("email")) {
                                email = emObj.getString("email");
                            }
                            break;
                        }
                    }
                }

                String companyName = "";
                String companyPosition = "";
                String phone = "";
                String address = "";
                if (data_obj.has("companies")) {
                    JSONArray companiesArr = data_obj.getJSONArray("companies");
                    for (int comp_i=0;comp_i<companiesArr.length();comp_i++) {
                        JSONObject compObj = companiesArr.getJSONObject(comp_i);

                        boolean primary = false;
                        if (compObj.has("jvrel_prop")) {
                            JSONObject rel_prop = compObj.getJSONObject("jvrel_prop");
                            if (rel_prop.has("primary") && rel_prop.getBoolean("primary")) {
                                primary = true;
                            }
                        }

                        // Companies follow the same choice rule, and the break after the block
                        // means only the first chosen company is read.
                        if (companiesArr.length() == 1 || primary) {
                            if (compObj.has("name")) {
                                JSONObject compNameLocObj = compObj.getJSONObject("name");
                                JSONObject compNameObj = null;
                                // The company name prefers the "ru" entry over "en" and reads its
                                // "str". A chosen locale without "str" throws and turns every
                                // field into "-".
                                if (compNameLocObj.has("ru")) {
                                    compNameObj = compNameLocObj.getJSONObject("ru");
                                }
                                else if (compNameLocObj.has("en")) {
                                    compNameObj = compNameLocObj.getJSONObject("en");
                                }
                                if (compNameObj != null) {
                                    companyName = compNameObj.getString("str");
                                }
                            }

                            if (compObj.has("position")) {
                                JSONObject compPosObj = compObj.getJSONObject("position");
                                if (compPosObj.has("other")) {
                                    // Only the "other" entry of position is read; a position
                                    // object without it leaves the field "".
                                    companyPosition = compPosObj.getString("other");
                                }
                            }

                            if (compObj.has("websites")) {
                                JSONArray websitesArr = compObj.getJSONArray("websites");
                                for (int web_i=0;web_i<websitesArr.length();web_i++) {

                                }
                            }

                            if (compObj.has("addresses")) {
                                JSONArray addressesArr = compObj.getJSONArray("addresses");
                                for (int addr_i=0;addr_i<addressesArr.length();addr_i++) {
                                    JSONObject addrObj = addressesArr.getJSONObject(addr_i);

                                    boolean addrPrimary = false;
                                    if (addrObj.has("jvrel_prop")) {
                                        JSONObject rel_prop = addrObj.getJSONObject("jvrel_prop");
                                        if (rel_prop.has("primary") && rel_prop.getBoolean("primary")) {
                                            addrPrimary = true;
                                        }
                                    }

                                    // Addresses inside the chosen company use the same rule. Every
                                    // chosen address is read, because this loop has no break.
                                    if (addressesArr.length() == 1 || addrPrimary) {
                                        if (addrObj.has("emails")) {
                                            JSONArray emailsArr = addrObj.getJSONArray("emails");
                                            for (int em_i=0;em_i<emailsArr.length();em_i++) {
                                                JSONObject emObj = emailsArr.getJSONObject(em_i);

                                                boolean emPrimary = false;
                                                if (emObj.has("jvrel_prop")) {
                                                    JSONObject rel_prop = emObj.getJSONObject("jvrel_prop");
                                                    if (rel_prop.has("primary") && rel_prop.getBoolean("primary")) {
                                                        emPrimary = true;
                                                    }
                                                }

                                                // An email found here overwrites one taken from the
                                                // top-level emails list. A top-level "a" followed by
                                                // an address email "b" yields "b".
                                                if (emailsArr.length() == 1 || emPrimary) {
                                                    if (emObj.has("email")) {
                                                        email = emObj.getString("email");
                                                    }
                                                    break;
                                                }
                                            }
                                        }

                                        if (addrObj.has("phones_faxes")) {
                                            JSONArray phonesArr = addrObj.getJSONArray("phones_faxes");
                                            for (int ph_i=0;ph_i<phonesArr.length();ph_i++) {
                                                JSONObject phObj = phonesArr.getJSONObject(ph_i);

                                                boolean phPrimary = false;
                                                if (phObj.has("jvrel_prop")) {
                                                    JSONObject rel_prop = phObj.getJSONObject("jvrel_prop");
                                                    if (rel_prop.has("primary") && rel_prop.getBoolean("primary")) {
                                                        phPrimary = true;
                                                    }
                                                }

                                                // The phone is the str_number of the only or first
                                                // primary entry in phones_faxes.
                                                if (phonesArr.length() == 1 || phPrimary) {
                                                    if (phObj.has("str_number")) {
                                                        phone = phObj.getString("str_number");
                                                    }
                                                    break;
                                                }
                                            }
                                        }

                                        // The address field holds only the city name, taken from
                                        // "ru" in preference to "en".
                                        if (addrObj.has("city")) {
                                            JSONObject city = addrObj.getJSONObject("city");
                                            if (city.has("ru")) {
                                                address = city.getJSONObject("ru").getString("str");
                                            }
                                            else if (city.has("en")) {
                                                address = city.getJSONObject("en").getString("str");
                                            }
                                        }

                                    }
                                }

                            }

                            break;
                        }
                    }
                }



                // Keys that were absent leave "" in their field rather than "-".
                info = new BarcodeDataInfo(fio, companyName, companyPosition, phone, email, address);
            }
            else {
                info = new BarcodeDataInfo("-", "-", "-", "-", "-", "-");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            info = new BarcodeDataInfo("-", "-", "-", "-", "-", "-");
        }

        return info;
    }
}
