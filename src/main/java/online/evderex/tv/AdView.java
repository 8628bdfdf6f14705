/*
 * Shows a square, rounded ad card and rotates it through a list of banners. Each banner's bitmap
 * is scaled to fill the card, or a default text card is drawn while no bitmap is available. A
 * single Rotator posted on the view's handler advances index to next every rotateMs. It shares
 * index, next, banners, bitmaps, fadeFrom, fadeStart and waited with this view, and it cross-fades
 * from the previous bitmap. setBanners resets all selection state, picks the first slide,
 * prefetches the following one and starts the timer; the card is focusable, and OK opens the
 * current URL, only when some banner has a URL.
 */
package online.evderex.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Reklamowa "kafla" w stylistyce kart kanałów:
 * bez zdjęcia — duży nagłówek + podtekst + URL.
 *
 * Rotacja: bez powtórek (nie pokazuj tego samego dwa razy z rzędu), preferencje przez "losy"
 * (wpis banera ma wagę = powtórzenia w worku). Każdy banner z URL-em jest klikalny.
 * Slajdy czekają w BitmapStore aż się dociągną — nie migamy fallbackiem. Przejście = krótki
 * fade.
 */
final class AdView extends View {

    /**
     * Receives the current banner's URL when an OK key is released over a card that has one.
     */
    interface OnOpen { void onOpen(String url); }

    /**
     * Vertical space kept free below the card when onMeasure picks the square's side.
     */
    private static final float MIN_BELOW_DP = 92f;
    private static final long FADE_MS = 450;
    /**
     * Shared by all instances and read each time a rotation is posted, so a change takes effect
     * from the next scheduled rotation.
     */
    static volatile long rotateMs = 30000;

    private final Paint win = new Paint(Paint.ANTI_ALIAS_FLAG);   // karta (gradient)
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);  // delikatny obrys karty
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);  // celownik, gdy zaznaczona
    private final Paint img = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint tagBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rule = new Paint(Paint.ANTI_ALIAS_FLAG);  // krótka kreska pod nagłówkiem
    private final Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint tag = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint big = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint small = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint url = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint pillText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rf = new RectF();
    private final Path clip = new Path();
    private final Rect src = new Rect();
    private final RectF dst = new RectF();

    private StaticLayout bigLayout, smallLayout;
    /**
     * Package-visible so Rotator can check with peek whether a slide's bitmap is cached yet; a
     * null peek is treated as not loaded.
     */
    final BitmapStore bitmaps;
    private OnOpen onOpen;

    /**
     * Replaced wholesale by setBanners; index and next are positions in this list.
     */
    List<Placements.Banner> banners = new ArrayList<>();
    /**
     * -1 means no slide; current() also reduces it modulo the list size.
     */
    int index = -1;                       // aktualnie pokazywany slajd
    /**
     * -1 means no candidate yet; Rotator then calls chooseNext before using it.
     */
    int next = -1;                        // kolejny slajd
    private final Random random = new Random();
    /**
     * Each banner index appears weight times, so weights 2,1 give [0,0,1]; one entry is drained
     * per pick and the bag is rebuilt once empty.
     */
    private final ArrayList<Integer> bag = new ArrayList<>();   // worek ważony z powtórkami
    private final LinkedList<Integer> recent = new LinkedList<>(); // ostatnio pokazane (anti-repeat)

    /**
     * One shared instance, so removeCallbacks(rotate) cancels every pending post of it.
     */
    private final Runnable rotate = new Rotator(this);

    AdView(Context context, BitmapStore bitmaps) {
        super(context);
        this.bitmaps = bitmaps;

        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(Ui.dp(1));
        line.setColor(0xFF2B3557);

        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Ui.dp(3));
        ring.setColor(0xFFFFFFFF);

        tagBg.setColor(0xCC000000); // półprzezroczyste tło tagu
        rule.setColor(0xFF00945A);  // krótka zielona kreska pod nagłówkiem
        pill.setColor(0xFFFFFFFF);
        pillText.setColor(0xFF05070D);    // ciemny tekst na białej pigułce
        pillText.setTextSize(Ui.dp(11));
        pillText.setTypeface(Typeface.DEFAULT_BOLD);

        tag.setColor(0xFFC3CBE0);
        tag.setTextSize(Ui.dp(8));
        tag.setTypeface(Typeface.DEFAULT_BOLD);
        tag.setLetterSpacing(0.14f);

        big.setColor(0xFFFFFFFF);
        big.setTextSize(Ui.dp(25));
        big.setTypeface(Typeface.DEFAULT_BOLD);

        small.setColor(0xFF9AA4BF);
        small.setTextSize(Ui.dp(13));

        url.setColor(0xFF00945A);
        url.setTextSize(Ui.dp(14));
        url.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With fewer than two banners nothing rotates; removing first keeps a reattach from
        // queuing a second timer.
        if (banners.size() > 1) {
            removeCallbacks(rotate);
            postDelayed(rotate, rotateMs);
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops rotation while the view is off screen; reattaching reposts it.
        removeCallbacks(rotate);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified height falls back to the width; side is min(width, height minus 92dp)
        // floored at 120dp, so width 300 and height 300 at density 1 give min(300, 208) = 208.
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? w : MeasureSpec.getSize(heightMeasureSpec);
        int side = Math.max(Ui.dpi(120), Math.min(w, h - Ui.dpi(MIN_BELOW_DP)));
        setMeasuredDimension(side, side);  // kwadrat w obrębie dostępnej wysokości
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The gradient and text layouts depend on the size, so they are rebuilt here; text wraps
        // to the width minus 22dp on each side.
        win.setShader(new LinearGradient(0, 0, w, h, 0xFF1B2547, 0xFF0B1020, Shader.TileMode.CLAMP));
        float pad = Ui.dp(22);
        int tw = (int) (w - pad * 2);
        String bigTxt = "Tu może być\nTwoja reklama";
        String smallTxt = "Dotrzyj do Polonii w całych Stanach i na świecie.";
        bigLayout = new StaticLayout(bigTxt, big, tw, Layout.Alignment.ALIGN_NORMAL, 1.05f, 0f, false);
        smallLayout = new StaticLayout(smallTxt, small, tw, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0f, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float r = Ui.dp(16);
        rf.set(0, 0, w, h);

        Placements.Banner cur = current();
        // With no banner or no cached bitmap, the else branch draws the default text card instead.
        Bitmap bmp = cur == null ? null : bitmaps.peek(cur.image);

        if (bmp != null) {
            clip.reset();
            clip.addRoundRect(rf, r, r, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            canvas.drawRect(rf, win);
            // The new bitmap's alpha rises linearly over FADE_MS above the old one drawn opaque;
            // 225 ms in gives 225 * 255 / 450 = 127.
            long elapsed = SystemClock.uptimeMillis() - fadeStart;
            boolean fading = fadeFrom != null && elapsed < FADE_MS;
            if (fading) drawFit(canvas, fadeFrom, w, h, 255);
            drawFit(canvas, bmp, w, h, fading ? (int) (elapsed * 255 / FADE_MS) : 255);
            canvas.restore();
            // Redraws every frame until the fade ends, then drops fadeFrom so the outgoing bitmap
            // is no longer referenced.
            if (fading) postInvalidateOnAnimation();
            else fadeFrom = null;
        } else {
            // Tło (ciemny gradient) z zaokrąglonymi rogami.
            canvas.drawRoundRect(rf, r, r, win);
            // Tekst karty wycentrowany w pionie: nagłówek + kreska + podtekst.
            float x = Ui.dp(22);
            // Block height is heading plus a 14dp gap plus subtext; y0 centers it vertically, and
            // the green rule sits 6dp to 8.5dp below the heading.
            float blockH = bigLayout.getHeight() + Ui.dp(14) + smallLayout.getHeight();
            float y0 = 0.5f * h - blockH / 2f;
            canvas.save();
            canvas.translate(x, y0);
            bigLayout.draw(canvas);
            canvas.restore();
            // Krótka zielona kreska pod nagłówkiem.
            rf.set(x, y0 + bigLayout.getHeight() + Ui.dp(6), x + Ui.dp(36), y0 + bigLayout.getHeight() + Ui.dp(8.5f));
            canvas.drawRoundRect(rf, Ui.dp(1.5f), Ui.dp(1.5f), rule);
            canvas.save();
            canvas.translate(x, y0 + bigLayout.getHeight() + Ui.dp(14));
            smallLayout.draw(canvas);
            canvas.restore();
            // Adres u dołu.
            canvas.drawText("evderex.online/reklama", x, h - Ui.dp(20), url);
        }

        // Obrys karty zawsze widoczny.
        rf.set(0, 0, w, h);
        // Drawn after both branches so the outline shows over a bitmap too.
        canvas.drawRoundRect(rf, r, r, line);

        // CTA tylko gdy karta ma otwierać stronę (ma URL).
        boolean clickable = cur != null && !cur.url.isEmpty();
        // Focus ring and pill appear only on a focused card whose current banner has a URL.
        if (clickable && isFocused()) {
            // Zaznaczenie — obrys karty + pigułka CTA.
            rf.set(Ui.dp(1.5f), Ui.dp(1.5f), w - Ui.dp(1.5f), h - Ui.dp(1.5f));
            canvas.drawRoundRect(rf, r, r, ring);
            String cta = "OK  ·  otwórz ofertę";
            // Pill width is the text width plus 13dp padding on each side, matching the text's x
            // offset below.
            float cw = pillText.measureText(cta) + Ui.dp(26);
            rf.set((w - cw) / 2f, h - Ui.dp(46), (w + cw) / 2f, h - Ui.dp(18));
            canvas.drawRoundRect(rf, Ui.dp(14), Ui.dp(14), pill);
            canvas.drawText(cta, rf.left + Ui.dp(13), rf.bottom - Ui.dp(9.5f), pillText);
        }
    }

    /**
     * Uses the larger scale factor so the image covers the card; 1600x900 into 400x400 scales by
     * 0.444 to 711x400 and starts at x = -155.5, the overflow cut by the clip path.
     */
    private void drawFit(Canvas c, Bitmap b, int w, int h, int alpha) {
        // "centerCrop" — wypełnij całość, przycinając nadmiar (nie deformuj proporcji).
        float scale = Math.max(w / (float) b.getWidth(), h / (float) b.getHeight());
        float fw = b.getWidth() * scale, fh = b.getHeight() * scale;
        src.set(0, 0, b.getWidth(), b.getHeight());
        dst.set((w - fw) / 2f, (h - fh) / 2f, (w + fw) / 2f, (h + fh) / 2f);
        img.setAlpha(alpha);
        c.drawBitmap(b, src, dst, img);
        // Restores full alpha because img is reused for every bitmap draw.
        img.setAlpha(255);
    }

    /** Losowanie bez powtórek: worek zbudowany z wag, wybór losowego wpisu spoza
     * ostatnio pokazanych slajdów. */
    private int pickNext() {
        // Rebuilt only when drained, so each weighted entry is used once per bag cycle.
        if (bag.isEmpty()) {
            for (int i = 0; i < banners.size(); i++) {
                for (int w = 0; w < banners.get(i).weight; w++) bag.add(i);
            }
        }
        // Pamiętaj do len-1 (najwyżej 20) ostatnich slajdów — żadnego powtórzenia
        // przed pełnym obiegiem.
        int window = Math.max(0, Math.min(20, banners.size() - 1));
        while (recent.size() > window) recent.removeFirst();
        // Kandydaci = wpisy worka spoza ostatnio pokazanych; jeśli wszystkie odpadają
        // (np. worek = jeden slajd) — wybór ogólny (powtórka musi być).
        ArrayList<Integer> ok = new ArrayList<>();
        // ok stores bag positions, not banner indices, so the pick below can remove that exact
        // entry.
        for (int i = 0; i < bag.size(); i++) {
            if (!recent.contains(bag.get(i))) ok.add(i);
        }
        // If every remaining entry was shown recently, any bag entry is taken and a repeat is
        // accepted.
        int pos = ok.isEmpty() ? random.nextInt(bag.size())
                : ok.get(random.nextInt(ok.size()));
        // pos is an int, so this is the remove-by-position overload and returns the banner index
        // stored there.
        int chosen = bag.remove(pos);
        recent.addLast(chosen);
        while (recent.size() > window + 1) recent.removeFirst();
        return chosen;
    }

    void chooseNext() {
        // With fewer than two banners there is nothing to rotate to, so nothing is prefetched.
        if (banners.size() < 2) { next = -1; return; }
        next = pickNext();
        // Starts loading now so the bitmap is likely cached when the rotation fires rotateMs
        // later.
        bitmaps.request(banners.get(next).image, false); // dociągaj zawczasu
    }

    Placements.Banner current() {
        // Null when nothing is selected, which makes onDraw show the default card and disables OK.
        return (index < 0 || banners.isEmpty()) ? null : banners.get(index % banners.size());
    }

    /**
     * Set by Rotator when a slide changes and cleared by onDraw once the fade is over.
     */
    Bitmap fadeFrom;          // slajd opuszczany (rysowany pod spód podczas przejścia)
    long fadeStart;           // uptime startu przejścia
    /**
     * Milliseconds Rotator has spent polling for next's bitmap; past 4000 the slide is skipped.
     */
    int waited;               // suma czekania na dociągnięcie next

    /**
     * Redraw so a bitmap that just arrived replaces the default card.
     */
    void onBitmapReady() { invalidate(); }

    void setBanners(List<Placements.Banner> list) {
        // Copied, so later changes to the caller's list do not affect rotation.
        banners = new ArrayList<>(list);
        // Zaznaczalna tylko, gdy pokaz ma co otwierać.
        boolean any = false;
        for (Placements.Banner b : banners) if (!b.url.isEmpty()) { any = true; break; }
        setFocusable(any);
        // Cancels the old timer and clears the bag, recent history and fade so nothing from the
        // previous list carries over.
        removeCallbacks(rotate);
        fadeFrom = null;
        bag.clear();
        recent.clear();
        // The first slide comes from the weighted bag as well.
        index = banners.isEmpty() ? -1 : pickNext();
        if (index >= 0) {
            recent.addLast(index);
            // The shown slide is requested with the flag true; prefetches in chooseNext pass
            // false.
            bitmaps.request(banners.get(index).image, true);
        }
        chooseNext();
        if (banners.size() > 1) postDelayed(rotate, rotateMs);
        invalidate();
    }

    void setOnOpen(OnOpen l) {
        onOpen = l;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes OK keys even when nothing is opened, so they do not reach other handlers.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            Placements.Banner cur = current();
            if (cur != null && !cur.url.isEmpty() && onOpen != null) {
                onOpen.onOpen(cur.url);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gained, int direction, Rect previouslyFocusedRect) {
        // Redraws to add or remove the focus ring and pill.
        super.onFocusChanged(gained, direction, previouslyFocusedRect);
        invalidate();
    }
}
