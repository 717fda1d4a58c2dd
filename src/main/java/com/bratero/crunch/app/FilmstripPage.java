package com.bratero.crunch.app;

/**
 * Class for a single filmstrip page in the photo activity.
 */
public class FilmstripPage extends PhotoPage {
}
