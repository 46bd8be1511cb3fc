package app.search;

/**
 * One transposition table slot; each slot object is also the lock for that slot.
 */
public final class TableEntry
{
    public long hash;
    /**
     * These are shorts, so scores, depths and squares stored here must fit in -32768..32767.
     */
    public short value, depth, from, to;
    public byte flag, type;
}
