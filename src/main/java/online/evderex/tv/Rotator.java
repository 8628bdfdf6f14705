package online.evderex.tv;

import android.os.SystemClock;
import android.util.Log;

/**
 * One step of slide rotation, rescheduled on the owner's handler. The slide changes only once the
 * next bitmap is cached.
 */
class Rotator implements Runnable {
    private final AdView owner;
    Rotator(AdView owner) { this.owner = owner; }
    @Override public void run() {
        if (owner.banners.size() < 2) return;  // nie ma czego obracać
        // Picks a slide when none is queued.
        if (owner.next < 0) owner.chooseNext();
        if (owner.bitmaps.peek(owner.banners.get(owner.next).image) != null) {
            // Kolejny już gotów → krótki fade + kolejny odcinek.
            owner.waited = 0;
            Placements.Banner cur = owner.current();
            // The fade source is the leaving slide's cached bitmap. Without one, the new slide
            // appears without a fade.
            owner.fadeFrom = cur == null ? null : owner.bitmaps.peek(cur.image);
            owner.fadeStart = SystemClock.uptimeMillis();
            owner.index = owner.next;
            Log.i("PRTV", "ad -> " + owner.banners.get(owner.index).image);
            owner.chooseNext();
            owner.invalidate();
            owner.postDelayed(this, AdView.rotateMs);
        } else {
            // Jeszcze się wczytuje — nie migamy fallbackiem, czekamy chwilę.
            // Pliku nie da się wczytać (BitmapStore) albo za długie czekanie
            // (~4 s) → odpuszczamy ten banner, bierzemy następny w worku.
            if (owner.bitmaps.isFailed(owner.banners.get(owner.next).image)
                    || owner.waited > 4000) {
                // waited grows by 300 per poll, so the skip comes after 14 polls have added 4200
                // ms.
                Log.w("PRTV", "ad skipped (not loadable): " + owner.banners.get(owner.next).image);
                owner.waited = 0;
                owner.next = -1;
                owner.chooseNext();
                owner.postDelayed(this, 100);
            } else {
                owner.bitmaps.request(owner.banners.get(owner.next).image, true);
                owner.waited += 300;
                owner.postDelayed(this, 300);
            }
        }
    }
}
