/*
 * Test of oo0.a(): the GPID goes into the map only when IncludeIdParams allows it, and a failure
 * still gives an empty map.
 */
package com.inmobi.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.inmobi.media.core.config.models.IncludeIdParams;

import java.util.Collections;

import org.junit.Test;

public class GpidParamsTest {

    @Test public void gpidOnlyWhenAllowed() {
        no0.a = new u4("gpid-1");
        try {
            assertEquals(Collections.singletonMap("GPID", "gpid-1"), new oo0(new IncludeIdParams(true)).a());
            assertTrue(new oo0(new IncludeIdParams(false)).a().isEmpty());
            assertTrue(new oo0(null).a().isEmpty());
        } finally {
            no0.a = null;
        }
    }
}
