package com.bratero.photos.data;

/**
 * Package-private, so only classes in com.bratero.photos.data can see this authority.
 */
interface PhotoProviderAuthority
{
    public static final String AUTHORITY = "com.android.gallery3d.photoprovider";
}
