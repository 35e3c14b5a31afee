/*
 * board.h: the LED of an MSP430 board sits on port 1, pin 0.
 */
#ifndef BOARD_H
#define BOARD_H

#include <msp430.h>

static inline void board_init(void)
{
    WDTCTL = WDTPW | WDTHOLD;   /* stop watchdog timer */
    P1DIR |= BIT0;              /* LED pin is an output */
}

static inline void led_toggle(void)
{
    P1OUT ^= BIT0;
}

#endif
