/*
 * A JUnit 4 suite that runs all of the plug-in's test classes in one pass; TestApplication runs it
 * inside the workbench.
 */
package org.telnerex.tests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({ ListHelperTest.class, SelectionListTest.class, CoreTest.class, org.telnerex.ui.UiTest.class, org.telnerex.ui.ShareTest.class,
        org.telnerex.ui.tree.VSSTreeTest.class,
        org.telnerex.ui.view.ViewsTest.class })
public class AllTests {
}
