/*
 * blink.c: toggles the LED pin of the board in a loop.
 */
#include "board.h"

#ifndef BLINK_DELAY
#define BLINK_DELAY 100000
#endif

static void delay(unsigned long count)
{
    volatile unsigned long i;
    for (i = 0; i < count; i++) {
    }
}

int main(void)
{
    board_init();

    for (;;) {
        led_toggle();
        delay(BLINK_DELAY);
    }
}
