package com.bratero.crunch.app;

/**
 * Base class of the pages shown in the photo activity; FilmstripPage is one of them.
 */
public class PhotoPage {
}
