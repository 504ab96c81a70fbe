package com.mirafen.formula;

/** Counts what a sweep over copied sheets did: formula references visited and rewritten. */
class SweepState {
    int visited;
    int rewritten;

    void reset() {
        visited = 0;
        rewritten = 0;
    }

    void count(boolean changed) {
        visited++;
        if (changed) {
            rewritten++;
        }
    }
}
