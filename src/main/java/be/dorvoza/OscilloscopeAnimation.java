/*
 * Draws the recognizer's sound level as a filled circle centred in the view and the latest audio
 * buffer as a line graph across its width. The two setters only store their value and call
 * invalidate(), so each update redraws on the next frame with whatever level and buffer were last
 * set. A level of zero or less, or a buffer with fewer than two bytes, draws nothing for that
 * part.
 */
package be.dorvoza;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the sound the recognizer hears: the level as a circle that grows with it, and the last
 * audio buffer as a waveform across the view.
 */
public class OscilloscopeAnimation extends View {

	private final Paint levelPaint = new Paint();
	private final Paint wavePaint = new Paint();
	private float rmsdB;
	private byte[] bytes;

	public OscilloscopeAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
		levelPaint.setColor(Color.rgb(229, 57, 53));
		wavePaint.setColor(Color.rgb(30, 136, 229));
		wavePaint.setStrokeWidth(2);
	}

	public void setRmsDB(float rmsdB) {
		this.rmsdB = rmsdB;
		invalidate();
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (rmsdB > 0) {
			// The radius grows linearly with rmsdB up to 10 and then stays at half the smaller
			// side; in a 200 by 100 view, a level of 8 gives 100 / 2 * 8 / 10 = 40 pixels.
			canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f * Math.min(rmsdB, 10) / 10, levelPaint);
		}
		if (bytes != null && bytes.length > 1) {
			// Each adjacent pair of bytes becomes one segment of four coordinates, so n bytes give
			// n - 1 segments.
			float[] points = new float[(bytes.length - 1) * 4];
			for (int i = 0; i < bytes.length - 1; i++) {
				points[i * 4] = width * i / (float) (bytes.length - 1);
				// A byte is drawn offset from the vertical centre by byte * height / 256, so -128
				// reaches the top edge and 127 almost reaches the bottom.
				points[i * 4 + 1] = height / 2f + bytes[i] * height / 256f;
				points[i * 4 + 2] = width * (i + 1) / (float) (bytes.length - 1);
				points[i * 4 + 3] = height / 2f + bytes[i + 1] * height / 256f;
			}
			canvas.drawLines(points, wavePaint);
		}
	}
}
