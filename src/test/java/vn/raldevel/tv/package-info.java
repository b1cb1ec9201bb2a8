/** The host and the tests draw the stage with Robolectric's native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package vn.raldevel.tv;

import org.robolectric.annotation.GraphicsMode;
