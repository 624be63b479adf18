/*
 * Holds one attachment's data in public fields: an owning ParseObject, tags, two URL strings, a
 * name, a color and a type code.
 */
package com.cytevo.rpg.campaign.manager.items;

import com.parse.ParseObject;

public class AttachmentItem {

    public ParseObject parent;
    public String tags;
    public String url;
    public String real_url;
    /**
     * Defaults to 0, the value of TYPE_IMG.
     */
    public int type = 0;
    public String name;
    public int color = 0;

    public final static int TYPE_IMG = 0;
    public final static int TYPE_PDF = 1;
    public final static int TYPE_DOC = 2;
    public final static int TYPE_TXT = 3;
    public final static int TYPE_ELSE = 4;
}
