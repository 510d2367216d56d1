package com.mivorio.dev628627.app653478;

/**
 * The type of SlideMessage's callback field.
 */
public interface SlideMessageCallback {
}
