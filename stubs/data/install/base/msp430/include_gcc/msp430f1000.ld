/* Linker script for MSP430F1000 (GNU tool chain). */
MEMORY
{
  RAM (rwx)   : ORIGIN = 0x0200, LENGTH = 0x0400
  ROM (rx)    : ORIGIN = 0xC000, LENGTH = 0x3FDE
}

SECTIONS
{
  .text : { *(.text*) } > ROM
  .rodata : { *(.rodata*) } > ROM
  .data : { *(.data*) } > RAM AT> ROM
  .bss : { *(.bss*) *(COMMON) } > RAM
}
