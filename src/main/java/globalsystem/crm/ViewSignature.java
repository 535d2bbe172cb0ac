package globalsystem.crm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Zona para firmar con el dedo. La firma se guarda en un bitmap blanco del tamaño de la vista.
 * Deshabilitada (setEnabled(false)) solo muestra la firma, no deja dibujar.
 */
public class ViewSignature extends View {

    private Bitmap bitmap;          // Imagen de la firma
    private Canvas canvas;          // Para dibujar sobre bitmap
    private Paint paint;
    private float ultX, ultY;       // Último punto del trazo
    private boolean firmado = false; // Se ha dibujado algo desde el último borrado

    public ViewSignature(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Nuevo bitmap del tamaño de la vista, con lo que hubiera (firma cargada o dibujada) ajustado a él
        Bitmap anterior = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        canvas = new Canvas(bitmap);
        if (anterior != null)
            canvas.drawBitmap(anterior, null, new Rect(0, 0, w, h), null);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null && canvas != null)
            c.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || canvas == null) return false;

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Que un contenedor con scroll no se quede el trazo
                getParent().requestDisallowInterceptTouchEvent(true);
                canvas.drawPoint(x, y, paint);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    canvas.drawLine(ultX, ultY, event.getHistoricalX(i), event.getHistoricalY(i), paint);
                    ultX = event.getHistoricalX(i);
                    ultY = event.getHistoricalY(i);
                }
                canvas.drawLine(ultX, ultY, x, y, paint);
                break;
            default:
                return true;
        }

        ultX = x;
        ultY = y;
        firmado = true;
        invalidate();
        return true;
    }

    // Borra la firma
    public void clear() {
        if (bitmap != null && canvas != null) bitmap.eraseColor(Color.WHITE);
        firmado = false;
        invalidate();
    }

    // Se ha firmado (dibujado) desde el último borrado
    public boolean isSigned() {
        return firmado;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    // Muestra una firma guardada; si la vista aún no tiene tamaño, se ajusta a ella al tenerlo
    public void setBitmap(Bitmap bm) {
        bitmap = bm;
        canvas = null;
        if (getWidth() > 0 && getHeight() > 0)
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }
}
