package com.nordanix.meter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Dotted version strings compare part by part, and a longer version is greater.
public class VersionTest {

    @Test
    public void comparesDottedVersions() {
        Version version = new Version("2.1.3");
        // Here "2.1" counts as less than "2.1.3" because the shorter version ranks lower.
        assertTrue(version.gt("2.1.2") && version.gt(new Version("2.1")));
        assertTrue(version.lt("2.2") && version.lt(new Version("2.1.3.1")));
        assertTrue(version.gte("2.1.3") && version.lte(new Version("2.1.3")) && version.e("2.1.3"));
        // Here "3" wins on its first part alone, whatever follows in "2.1.3".
        assertFalse(version.e("2.1") || version.gte("3") || version.lte("2.0.9"));
    }
}
