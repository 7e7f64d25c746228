package com.welvanex.SportsTrekker.adapter;

import static org.junit.Assert.assertEquals;

import com.welvanex.SportsTrekker.data.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrayRecyclerAdapterTest {

    /** An adapter made from an array takes new items and drops old ones. */
    @Test
    public void arrayBackedListChanges() {
        CategoryListAdapter adapter = new CategoryListAdapter(new Category[] {new Category()});
        adapter.add(new Category());
        adapter.clear();
        assertEquals(0, adapter.getItemCount());
    }
}
