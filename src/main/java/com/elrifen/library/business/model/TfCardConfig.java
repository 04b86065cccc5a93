package com.elrifen.library.business.model;

/**
 * A device's TF card settings (JSON "tfcardConfig").
 */
public class TfCardConfig {
}
