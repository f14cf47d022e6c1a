package com.ellazo.javabean;

/**
 * An item of UserPBXConfig.belong_groups (a group the extension belongs to); none of its keys is read.
 */
public class Belong_groups {
}
