/*
 * Checks that every resource the app can look up by name still has the numeric id the committed R
 * class gives it, and that exactly 36 such resources are found.
 */
package com.talletor.nfc;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResourceIdsTest extends PortalTest {

    /** Each resource that the project writes keeps the id that the committed R.java gives it. */
    @Test
    public void writtenResourcesKeepTheirIds() throws Exception {
        int written = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Android style names containing dots appear in R with underscores, so style field
                // names are turned back into dotted form before the lookup.
                String name = type == R.style.class ? field.getName().replace('_', '.') : field.getName();
                int id = app.getResources().getIdentifier(name, type.getSimpleName(), app.getPackageName());
                // getIdentifier returns 0 for names it cannot resolve; those fields are skipped
                // and not counted.
                if (id != 0) {
                    assertEquals(name, field.getInt(null), id);
                    written++;
                }
            }
        }
        // The count guards against resources being silently added or dropped.
        assertEquals(36, written);
    }
}
