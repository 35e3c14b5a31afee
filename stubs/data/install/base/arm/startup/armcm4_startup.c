/*
 * armcm4_startup.c: the interrupt vector table of ARMCM4.
 */
extern int main(void);

static void reset_handler(void)
{
    main();
    for (;;) {
    }
}

static void default_handler(void)
{
    for (;;) {
    }
}

static unsigned long stack[128];

__attribute__((section(".intvecs"), used))
void (* const g_pfnVectors[])(void) = {
    (void (*)(void))((unsigned long)stack + sizeof(stack)),
    reset_handler,      /* reset */
    default_handler,    /* NMI */
    default_handler,    /* hard fault */
};
