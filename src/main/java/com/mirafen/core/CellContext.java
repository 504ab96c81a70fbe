/*
 * Holds per-context locale and number-format state, scratch buffers and pooled scanners, and
 * guards them with a reentrant lock whose owner can be any object, usually the current thread.
 * Constructors resolve language and locale ids through CollationFactory and derive settings,
 * formatter, code page and text tables from them. Each context is then added to a static weak
 * list, which currentContext walks to find the context the calling thread owns. Contexts can also
 * be shared by name: forName moves an attachable between contexts kept on a static linked list and
 * carries the caller's lock depth across. Change events are dispatched just before the outermost
 * unlock gives up ownership.
 */
package com.mirafen.core;

import com.mirafen.CellException;
import com.mirafen.r.format.FormatNames;

import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Locale;

public class CellContext extends ReferenceObject {
    /**
     * Lock holder, compared by identity; null means free. It is set inside a synchronized block in
     * lock and cleared in unlock when the depth reaches zero.
     */
    private Object owner;
    private String name;
    private int activeCount;
    /**
     * Link in the static list of named contexts; null when this context is not on it.
     */
    private CellContext nextInList;
    private String localeName;
    private String userName;
    /**
     * Number of threads blocked in wait() inside lock; unlock notifies only when it is nonzero,
     * and checkInterrupted reads it.
     */
    private int waiters;
    /**
     * Recursion depth of the current owner; 1 right after a fresh acquire.
     */
    private int lockCount;
    private final ContextDispatcher dispatcher;
    private final ObjectStore listeners;
    private final ReferenceList slots;
    final Collator typeTable;
    private final CharTable strings;
    /**
     * Head of a stack of reusable scanners linked through their parent field; freeStrings below
     * holds the ones whose source is shared.
     */
    private TokenScanner freeTokens;
    private TokenScanner freeStrings;
    private final boolean initialized;
    final Date created;
    final CellValue scratchValue;
    final TextBuffer compareBuffer1;
    final TextBuffer compareBuffer2;
    public final JapaneseDate cache;
    final NumberFormatter formatSpec;
    final JapaneseDate dateScratch;
    private final NumberFormatter numberWriter;
    /**
     * Per-context values indexed by ids from nextSlotIndex; starts with 32 entries and grows in
     * setSlot.
     */
    private Object[] slotValues;
    /**
     * Next slot id, shared by all contexts and only advanced under lock.
     */
    private static int slotCounter;
    final DigitBuffer[] workers;
    /**
     * One event object reused for every dispatch; its fireTo calls onChanged on each listener.
     */
    private final ContextEvent eventTrigger;
    private final int localeId;
    private final int languageId;

    /**
     * Zero ids make the main constructor fall back to CollationFactory.defaultId for both.
     */
    public CellContext() {
        this(0, 0);
    }

    /**
     * The first locale becomes the language id and the second the locale id, each looked up from
     * its language and country codes.
     */
    public CellContext(Locale localeA, Locale localeB)
    {
        this (CollationFactory.idFor(localeA.getLanguage(), localeA.getCountry(), (short)0),
                CollationFactory.idFor(localeB.getLanguage(), localeB.getCountry(), (short)0));
    }

    public CellContext(int languageId, int localeId) {
        dispatcher = new ContextDispatcher();
        listeners = new ObjectStore(Attachable.class);
        slots = new ReferenceList(16);
        created = new Date();
        scratchValue = new CellValue();
        compareBuffer1 = new TextBuffer();
        compareBuffer2 = new TextBuffer();
        cache = new JapaneseDate();
        formatSpec = new NumberFormatter();
        dateScratch = new JapaneseDate();
        numberWriter = new NumberFormatter();
        slotValues = new Object[32];
        workers = new DigitBuffer[4];
        eventTrigger = new ContextEvent(this) {
            @Override
            protected void fireTo(ChangeListener2 listener) {
                listener.onChanged();
            }
        };
        state = 2;
        flagB = true;

        // Must run before the id lookups below, which all go through CollationFactory.
        CollationFactory.initialize();

        for (int i = 0; i < workers.length; i++) {
            workers[i] = new DigitBuffer(this);
        }

        this.localeId = localeId != 0? localeId: CollationFactory.defaultId();
        int lang = languageId != 0? languageId: CollationFactory.defaultId();
        // An invalid language id is replaced by a fixed fallback id; the locale id gets no such
        // check.
        this.languageId = CollationFactory.isValidId(lang)? lang: 1415342;

        settings = settingsFor(this.localeId, this.languageId);
        formatTable = formatterFor(this.localeId, this.languageId);
        codePage = CollationFactory.codePageFor(this.languageId);

        useSystemDate = getSettings().scientific;

        FormatNames formatNames = FormatNames.forOwner(this);
        decimalSeparator = settings.leading;

        typeTable = CollationFactory.collatorFor(this);
        // strings must be set before the two encodedText calls below, which take it as an
        // argument.
        strings = CharTable.getInstance(this);
        apText = formatNames.encodedText(strings, 1073741871);
        ampmText = formatNames.encodedText(strings, 1073741870);
        initialized = true;

        // Registration comes last, under the static lock, so currentContext only finds contexts
        // whose final fields are all set; the new node is prepended to the list as returned by
        // WeakNode.firstLive.
        synchronized(CellContext.lock)
        {
            CellContext.refQueue = new WeakNode(this, WeakNode.firstLive(CellContext.refQueue));
        }
    }

    /**
     * Takes the resolved ids, settings, formatter, code page and shared texts by reference instead
     * of resolving them again. The copy still gets its own buffers, dispatcher, listener store,
     * scanner pools and lock state, and the collator and character table are looked up for the new
     * object.
     */
    protected CellContext(CellContext fromCellContext, EvalContext mergeContext) {
        super(fromCellContext, mergeContext);

        dispatcher = new ContextDispatcher();
        listeners = new ObjectStore(Attachable.class);
        slots = new ReferenceList(16);
        created = new Date();
        scratchValue = new CellValue();
        compareBuffer1 = new TextBuffer();
        compareBuffer2 = new TextBuffer();
        cache = new JapaneseDate();
        formatSpec = new NumberFormatter();
        dateScratch = new JapaneseDate();
        numberWriter = new NumberFormatter();
        slotValues = new Object[32];
        workers = new DigitBuffer[4];
        eventTrigger = new ContextEvent(this) {
            @Override
            protected void fireTo(ChangeListener2 listener) {
                listener.onChanged();
            }
        };
        state = 2;
        flagB = true;

        localeId = fromCellContext.localeId;
        languageId = fromCellContext.languageId;
        codePage = fromCellContext.codePage;
        settings = fromCellContext.settings;
        formatTable = fromCellContext.formatTable;
        ampmText = fromCellContext.ampmText;
        apText = fromCellContext.apText;
        decimalSeparator = fromCellContext.decimalSeparator;

        typeTable = CollationFactory.collatorFor(this);
        strings = CharTable.getInstance(this);

        for (int i = 0; i < workers.length; i++) {
            workers[i] = new DigitBuffer(this);
        }

        initialized = true;

        synchronized(CellContext.lock)
        {
            CellContext.refQueue = new WeakNode(this, WeakNode.firstLive(CellContext.refQueue));
        }
    }

    @Override
    protected Copyable createCopy(EvalContext mergeContext)
    {
        return new CellContext(this, mergeContext);
    }

    @Override
    protected void copyBase(CellSink source, EvalContext mergeContext)
    {
        // Copies the flags that the constructors set before delegating the rest to the superclass.
        CellContext context = (CellContext) source;
        state = context.state;
        useSystemDate = context.useSystemDate;
        flagB = context.flagB;
        super.copyBase(source, mergeContext);
    }

    /**
     * Double-checked: the volatile sharedPool is read without the lock, then checked again under
     * it, so at most one WorkerPool is created and every context that calls this shares it.
     */
    public void ensurePool() {
        if (pool == null) {
            if (sharedPool == null) {
                synchronized (lock) {
                    if (sharedPool == null) {
                        sharedPool = new WorkerPool(1, 64);
                    }
                }
            }

            pool = sharedPool;
        }
    }

    /**
     * Returns null until ensurePool has run on this context.
     */
    public WorkerPool getPool() {
        return pool;
    }

    public String getName() {
        return name;
    }

    /**
     * The attachable is stored first and then told its context.
     */
    public synchronized void addListener(Attachable attachable) {
        listeners.add(attachable);
        attachable.attach(this);
    }

    /**
     * Detaches first, then drops the attachable. When the last listener leaves a named context,
     * the context is unlinked from the named list, so later name lookups no longer return it.
     */
    public synchronized void removeListener(Attachable attachable) {
        attachable.attach(null);
        listeners.remove(attachable);

        if (listeners.size() == 0 && name != null) {
            CellContext.popContext(this);
            name = null;
        }

    }

    /**
     * Returns the context registered under name, moving attachable there from this one, and treats
     * an empty name as null. On a miss, this context takes the name itself if it has exactly one
     * listener; otherwise a new context is created and registered. A null name unnames this
     * context under the same one-listener rule, or else moves the attachable to a fresh unnamed
     * context. When the target differs, the current lock depth moves with the attachable.
     */
    public CellContext forName(String name, Attachable attachable)
            throws CellException {
            CellContext target = this;
        Object threadStatus = owner;
        if (name != null && name.length() == 0) {
            name = null;
        }

        if (name != null) {
            synchronized (CellContext.lock) {
                // Linear search from the head; every context on the list carries a non-null name,
                // because pushContext and the name assignment happen together under the lock.
                target = CellContext.freeList;
                while (true) {
                    if (target == null) {
                        if (listeners.size() == 1) {
                            target = this;
                            // An unnamed context is not yet on the list, so it is pushed; an
                            // already named one is only renamed in place.
                            if (this.name == null) {
                                CellContext.pushContext(this);
                            }
                            this.name = name;
                        } else {
                            target = new CellContext();
                            CellContext.pushContext(target);
                            target.name = name;
                        }
                        break;
                    }
                    if (target.name.equals(name)) {
                        break;
                    }
                    target = target.nextInList;
                }
            }
        } else if (this.name != null) {
            synchronized (CellContext.lock) {
                if (listeners.size() == 1) {
                    this.name = null;
                    CellContext.popContext(this);
                } else {
                    target = new CellContext();
                }
            }
        }

        // Trace with depth 2 held on this context. target.lock gives depth 1, and
        // releaseAllCurrent returns 2 and frees this context. lockRecursiveFor then raises target
        // to 2 + 1 = 3, and the final unlock leaves 2, matching what the caller held here. The
        // finally drops the extra level even if a step throws.
        if (target != this) {
            target.lock(threadStatus);

            try {
                removeListener(attachable);
                int recursionCount = releaseAllCurrent();
                target.lockRecursiveFor(threadStatus, recursionCount);
                target.addListener(attachable);
            } finally {
                target.unlockCurrent();
            }
        }

        return target;
    }

    public boolean isOwnedByCurrentThread() {
        return owner == Thread.currentThread();
    }

    public boolean isOwner(Object threadStatus) {
        return owner == threadStatus;
    }

    public void lockCurrent() {
        lock(Thread.currentThread());
    }

    public boolean tryLockCurrent() {
        return tryLock(Thread.currentThread());
    }

    /**
     * Checks and acquires under the monitor, so lock never waits here: the lock is either free or
     * already held by threadStatus.
     */
    public boolean tryLock(Object threadStatus) {
        synchronized (this) {
            if (owner == null || owner == threadStatus) {
                lock(threadStatus);
                return true;
            }
        }

        return false;
    }

    /**
     * Re-entry by the current owner only increments the depth, without synchronizing. Otherwise
     * the caller waits on this object's monitor until owner is null. An InterruptedException is
     * printed and the wait retried, so the call returns only once the lock is held.
     */
    public void lock(Object threadStatus) {
        if (threadStatus == owner) {
            lockCount++;
            return;
        }

        while (true) {
            synchronized (this) {
                if (owner != null) {
                    try {
                        waiters++;
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    } finally {
                      waiters--;
                    }
                    continue;
                }

                owner = threadStatus;
                lockCount = 1;
                return;
            }

        }
    }

    public void unlockCurrent() {
        unlock(Thread.currentThread());
    }

    /**
     * Does not compare threadStatus with owner; it only lowers the depth. At depth 1, pending
     * change events fire before ownership is given up, so listeners run while the lock is still
     * held. Reaching zero clears owner and wakes one waiter if any. Example: three nested locks
     * need three unlocks, and only the last one fires events.
     */
    public void unlock(Object threadStatus) {
        if (lockCount == 1) {
            fireEvents();
        }

        if (--lockCount == 0) {
            synchronized (this) {
                owner = null;
                if (waiters != 0) {
                    notify();
                }
            }
        }
    }

    public int releaseAllCurrent() {
        return releaseAllFor(Thread.currentThread());
    }

    /**
     * Returns the owner's depth and releases the lock completely by forcing the depth to 1 before
     * a single unlock, which also fires events. If threadStatus does not own the lock, it returns
     * 0 and does nothing.
     */
    public int releaseAllFor(Object threadStatus) {
      int availableCount = 0;
        if (isOwner(threadStatus)) {
            availableCount = lockCount;
            lockCount = 1;
            unlock(threadStatus);
        }

        return availableCount;
    }

    /**
     * Reacquires a depth saved by releaseAllCurrent with one lock call, then adds the rest
     * directly. Example: 3 on a free lock gives 1 + 2 = 3; a count of 0 or less takes no lock.
     */
    public void lockRecursive(int lockCount) {
        if (lockCount > 0) {
            lockCurrent();
            this.lockCount += lockCount - 1;
        }

    }

    /**
     * Same as lockRecursive for an explicit owner; if threadStatus already owns the lock, the
     * depth rises by exactly Count.
     */
    public void lockRecursiveFor(Object threadStatus, int Count) {
        if (Count > 0) {
            lock(threadStatus);
            lockCount += Count - 1;
        }

    }

    /**
     * Throws when any thread is blocked in lock on this context, so a caller that checks it can
     * stop long work; it does not read the thread's interrupt flag.
     */
    public void checkInterrupted() throws InterruptedException {
        if (waiters > 0) {
            throw new InterruptedException();
        }
    }

    /**
     * Prepends to the static named list; callers set the name in the same locked section.
     */
    private static void pushContext(CellContext context) {
        synchronized (CellContext.lock) {
            context.nextInList = CellContext.freeList;
            CellContext.freeList = context;
        }
    }

    /**
     * Precondition: context is on the list. The head case is handled directly; otherwise the
     * predecessor is found by walking nextInList.
     */
    private static void popContext(CellContext context) {
        synchronized (CellContext.lock) {
            if (CellContext.freeList == context) {
                CellContext.freeList = context.nextInList;
            } else {
                CellContext c;
                for (c = CellContext.freeList; c.nextInList != context; c = c.nextInList) {
                }
                c.nextInList = context.nextInList;
            }
            context.nextInList = null;
        }
    }

    public final int getLocaleId() {
        return localeId;
    }

    public final int getLanguageId() {
        return languageId;
    }

    /**
     * Built from languageId, not localeId: the language code is cut to its first two characters,
     * and the country comes from the same id.
     */
    public final Locale getLocale() {
        return new Locale(CollationFactory.languageCode(languageId).substring(0, 2), CollationFactory.countryCode(languageId));
    }

    public final short getCodePage() {
        return codePage;
    }

    /**
     * Lookup in this context's own version list; FormatCodes.forContext keys it by its serial and
     * the spec's minor and patch values.
     */
    public final Version getCached(int arg0, int arg1, int arg2) {
        return slots.findAt(arg0, arg1, arg2);
    }

    public final void putCached(Version version) {
        slots.add(version);
    }

    public final NumberFormatSpec getSettings() {
        return settings;
    }

    /** The settings for an id, as getSettingsFor. */
    public final NumberFormatSpec getSettings(int id) {
        return getSettingsFor(id);
    }

    /**
     * Passes the one id as both arguments to specFor, unlike settingsFor.
     */
    public final NumberFormatSpec getSettingsFor(int arg0) {
        return CollationFactory.specFor(this, arg0, arg0);
    }

    public final NumberFormatSpec settingsFor(int arg0, int arg1) {
        return CollationFactory.specFor(this, arg0, arg1);
    }

    public final NumberFormatTable getFormatter() {
        return formatTable;
    }

    public final NumberFormatTable formatterFor(int id, int arg1) {
        return CollationFactory.tableFor(this, id, arg1);
    }

    public final Collator getTypeTable() {
        return typeTable;
    }

    /**
     * Both buffers are fields, so calls on one context must not overlap; the result is whatever
     * TextBuffer.equalsBuffer decides.
     */
    public boolean compareStrings(String str1, String str2) {
        compareBuffer1.setString(str1);
        compareBuffer2.setString(str2);
        return compareBuffer1.equalsBuffer(compareBuffer2);
    }

    public short getState() {
        return state;
    }

    public final CharTable getStrings() {
        return strings;
    }

    /**
     * Pops the head of freeTokens and clears its link, so the returned scanner holds no chain; an
     * empty stack creates a new scanner.
     */
    public TokenScanner takeToken() {
        TokenScanner token = freeTokens;

        if (token != null) {
            freeTokens = token.parent;
            token.parent = null;
        } else {
            token = new TokenScanner(this);
        }

        return token;
    }

    /** Same as takeStringToken. */
    public TokenScanner getScanner(String text) {
        return takeStringToken(text);
    }

    /** Same as tokenFromBuffer. */
    public TokenScanner getScanner(TextBuffer buffer) {
        return tokenFromBuffer(buffer);
    }

    /** Same as releaseToken. */
    public void releaseScanner(TokenScanner token) {
        releaseToken(token);
    }

    /**
     * Uses the separate freeStrings stack, then sets the given text on the scanner it returns.
     */
    public TokenScanner takeStringToken(String text) {
        TokenScanner token = freeStrings;

        if (token != null) {
            freeStrings = token.parent;
            token.parent = null;
        } else {
            token = new TokenScanner(this);
        }

        token.setText(text);
        return token;
    }

    /**
     * The stack is chosen by the scanner's sourceShared flag, not by which take method produced
     * it; scanners going to freeTokens lose their chars reference first. A scanner must not be
     * used after release, since the next take can hand it out again.
     */
    public void releaseToken(TokenScanner token) {
        if (token.sourceShared) {
            token.parent = freeStrings;
            freeStrings = token;
        } else {
            token.chars = null;
            token.parent = freeTokens;
            freeTokens = token;
        }
    }

    public TokenScanner tokenFromChars(char[] chars, int charPos, int charCount) {
        TokenScanner token = takeToken();
        token.setSource(chars, charPos, charCount);
        return token;
    }

    public TokenScanner copyToken(TokenScanner source) {
        TokenScanner token = takeToken();
        token.copyFrom(source);
        return token;
    }

    public TokenScanner tokenFromBuffer(TextBuffer buffer) {
        TokenScanner token = takeToken();
        token.setSource(buffer);
        return token;
    }

    /**
     * Appends to buffer using the one shared numberWriter; formatNumberFresh clears the buffer
     * first.
     */
    public void formatNumber(double value, TextBuffer buffer, CharIndex token) {
        numberWriter.formatFixed(value, buffer, token);
    }

    public void formatNumberFresh(double value, TextBuffer buffer, CharIndex token) {
        buffer.clear();
        numberWriter.formatFixed(value, buffer, token);
    }

    /**
     * Drops both stacks; scanners already handed out are unaffected and join fresh stacks when
     * released.
     */
    public void resetTokens() {
        freeStrings = null;
        freeTokens = null;
    }

    /**
     * Loaded once from the error text table and cached.
     */
    public String getLocaleName() {
        if (localeName == null) {
      ErrorFactory factory = ErrorFactory.forContext(this);
          localeName = factory.text(1073742045);
        }

        return localeName;
    }

    /**
     * A property that is missing or cannot be read is cached as an empty string, so the lookup is
     * not repeated.
     */
    public String getUserName() {
        if (userName == null) {
            try {
                userName = System.getProperty("user.name");
            } catch (Throwable ignored) {
                ;
            }

            if (userName == null) {
                userName = "";
            }
        }

        return userName;
    }

    /**
     * Walks the weak list under the static lock and stores back the list returned by firstLive.
     * Returns whichever comes first: a context owned by the calling thread or, when ownedOnly is
     * false, a free one. With [A free, B owned by this thread] and ownedOnly false, A is returned.
     * Returns null if none matches.
     */
    public static CellContext currentContext(boolean ownedOnly) {
        synchronized (CellContext.lock) {
            Thread thread = Thread.currentThread();

            for (WeakNode ref = CellContext.refQueue = WeakNode.firstLive(CellContext.refQueue); ref != null; ref = ref.next) {
                CellContext context = (CellContext) ref.get();
                if (context != null) {
                    if (context.owner == thread) {
                        return context;
                    }

                    if (context.owner == null && !ownedOnly) {
                        return context;
                    }
                }
            }

            return null;
        }
    }

    public void incrementActive() {
        ++activeCount;
    }

    public void decrementActive() {
        --activeCount;
    }

    /**
     * Gives each ContextSlot a process-wide index; the counter only grows, so indices are never
     * reused.
     */
    static int nextSlotIndex() {
        Object object = CellContext.lock;

        synchronized (object) {
            return CellContext.slotCounter++;
        }
    }

    /**
     * An index past the array reads as null, which ContextSlot treats as not yet created.
     */
    Object getSlot(int index) {
         return index >= slotValues.length? null: slotValues[index];
    }

    /**
     * Grows to the first doubling of the current length that is at least slotCounter, which
     * exceeds any index handed out so far. Example: length 32, index 40, slotCounter 70: 64 is too
     * small, so 128 entries are allocated and the old 32 copied.
     */
    Object setSlot(int index, Object value) {
        if (index >= slotValues.length) {
            int size;
            for (size = slotValues.length * 2; CellContext.slotCounter > size; size *= 2) {
                ;
            }

            Object[] newArray = new Object[size];
            System.arraycopy(slotValues, 0, newArray, 0, slotValues.length);
            slotValues = newArray;
        }

        slotValues[index] = value;
        return value;
    }

    /**
     * Dispatch errors are swallowed, so a listener's exception does not escape into unlock before
     * the depth is lowered; flush runs either way.
     */
    private void fireEvents() {
        try {
            dispatcher.dispatch(eventTrigger);
        } catch (Throwable ignored) {
            ;
        }

        dispatcher.flush();
    }

    /** Delivers the pending change events now, as unlocking does. */
    public void flush() {
        fireEvents();
    }

    /** Tells the change listeners now (the engine after a sweep of its tables). */
    public void fireChanged() {
        fireEvents();
    }

    public void addEventListener(ChangeListener2 listener) {
        dispatcher.addListener(listener);
    }

    public void removeEventListener(ChangeListener2 listener) {
        dispatcher.removeListener(listener);
    }

    private final NumberFormatSpec settings;
    private final NumberFormatTable formatTable;
    private final short codePage;
    public final EncodedText ampmText;
    public final EncodedText apText;
    /**
     * Copied by copyBase; both constructors set it to 2.
     */
    private short state;
    public final CharIndex decimalSeparator;
    public boolean useSystemDate;
    public boolean flagB;
    /**
     * Created lazily by ensurePool and shared by all contexts.
     */
    private static volatile WorkerPool sharedPool;
    private WorkerPool pool;
    /**
     * Head of the named-context list, linked through nextInList and guarded by lock.
     */
    private static CellContext freeList;
    /**
     * Weak list of every constructed context, searched by currentContext.
     */
    private static WeakNode refQueue;
    /**
     * Guards the static lists, the shared pool creation and the slot counter.
     */
    private static final Object lock = new Object();

    /**
     * Bridges the generic dispatcher to ContextEvent. It casts every listener to ChangeListener2,
     * which addEventListener guarantees through its parameter type.
     */
    private static class ContextDispatcher extends com.mirafen.core.EventDispatcher {
        @Override
        protected void notifyListener(EventListener listener, EventObject event) {
            ((CellContext.ContextEvent) event).fireTo((ChangeListener2) listener);
        }
    }

    /**
     * Its source is the owning context; each instance's fireTo decides what a listener receives.
     */
    private abstract static class ContextEvent extends EventObject {
        protected abstract void fireTo(ChangeListener2 listener);

        ContextEvent(CellContext context) {
            super(context);
        }
    }
}
