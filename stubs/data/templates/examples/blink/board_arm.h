/*
 * board.h: the LED of a Cortex board sits on bit 0 of the GPIO data register.
 */
#ifndef BOARD_H
#define BOARD_H

#define GPIO_BASE   0x40004000UL
#define GPIO_DIR    (*(volatile unsigned long *)(GPIO_BASE + 0x400))
#define GPIO_DATA   (*(volatile unsigned long *)(GPIO_BASE + 0x3FC))
#define LED_PIN     0x01UL

static inline void board_init(void)
{
    GPIO_DIR |= LED_PIN;
}

static inline void led_toggle(void)
{
    GPIO_DATA ^= LED_PIN;
}

#endif
