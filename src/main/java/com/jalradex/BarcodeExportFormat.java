/*
 * Ways a barcode may be exported: image, text, or omitted.
 */
package com.jalradex;

public enum BarcodeExportFormat {
	Image,
	Text,
	DoNotInclude
}
