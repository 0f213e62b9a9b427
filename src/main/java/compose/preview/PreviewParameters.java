/*
 * Counts the values a Compose PreviewParameterProvider yields by walking its whole Kotlin
 * sequence. getValueCount simply delegates to countValues.
 */
package compose.preview;

import androidx.compose.ui.tooling.preview.PreviewParameterProvider;

import java.io.IOException;

import kotlin.sequences.SequencesKt;

public final class PreviewParameters {
	public static int countValues(PreviewParameterProvider provider) throws IOException {
		return SequencesKt.count(provider.getValues());
	}

	public static int getValueCount(PreviewParameterProvider provider) throws IOException {
		return countValues(provider);
	}
}
