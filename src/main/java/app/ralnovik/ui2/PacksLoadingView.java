/*
 * Overlay on the packs background that prints one centered message, pull-to-refresh or loading as
 * chosen by w0_2.q(). setupPaints styles the two paints and runs from onSizeChanged, and onDraw
 * strokes the text with strokePaint and then fills it with textPaint at the same point.
 */
package app.ralnovik.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.datastore.preferences.protobuf.w0_2;


import com.calnebex.ralnovik.R;
import com.calnebex.ralnovik.components.PacksBackground;

public final class PacksLoadingView extends PacksBackground {
    public Paint strokePaint;
    public Paint textPaint;
    
    public PacksLoadingView(Context context) {
        super(context);
    }
    
    /**
     * Both paints are dereferenced here, so they must be assigned before the first size change;
     * the text size is the screen width over 16, for example 1080 px gives 67.5, whatever the
     * view's own size.
     */
    public final void setupPaints() {
        this.textPaint.setColor(-1);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(getResources().getDisplayMetrics().widthPixels / 16.0f);
        Context context = getContext();
        this.textPaint.setTypeface(w0_2.g(context.getAssets()));
        this.strokePaint.setColor(getResources().getColor(R.color.mint));
        this.strokePaint.setTextAlign(Paint.Align.CENTER);
        this.strokePaint.setTextSize(getResources().getDisplayMetrics().widthPixels / 16.0f);
        Context context5 = getContext();
        this.strokePaint.setTypeface(w0_2.g(context5.getAssets()));
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeWidth(20.0f);
        // Alpha is set after setColor because setColor replaces the alpha as well.
        this.strokePaint.setAlpha(130);
        postInvalidate();
    }
    
    @Override
    public final void onDraw(Canvas canvas) {
        Paint paint = this.textPaint;
        
        super.onDraw(canvas);
        canvas.drawColor(1879048192);
        // The outline is drawn first, then the filled text on top of it
        String text = (w0_2.q() ? getResources().getText(R.string.packs_pull_to_refresh) : getResources().getText(R.string.loading)).toString();
        float width = getWidth() / 2.0f;
        float height = getHeight() / 2.0f;
        // The baseline drops by a fraction of the text size so the glyphs sit near the vertical
        // center; at a size of 67.5 px it moves down about 24.1 px.
        float textSize = paint.getTextSize() / 2.8f;
        Paint paint2 = this.strokePaint;
        canvas.drawText(text, width, height + textSize, paint2);
        String text2 = (w0_2.q() ? getResources().getText(R.string.packs_pull_to_refresh) : getResources().getText(R.string.loading)).toString();
        float width2 = getWidth() / 2.0f;
        float height2 = getHeight() / 2.0f;
        float textSize2 = paint.getTextSize() / 2.8f;
        Paint paint3 = this.textPaint;
        canvas.drawText(text2, width2, height2 + textSize2, paint3);
    }

    
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        setupPaints();
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
