// Stand-in for the Umeng social share SDK, which no registry serves (what it does: see UMSocialService).
package com.umeng.socialize.bean;

/** What a share service was created for, handed back with every post. */
public class SocializeEntity {

    private final String mDescriptor;

    public SocializeEntity(String descriptor) {
        mDescriptor = descriptor;
    }
}
